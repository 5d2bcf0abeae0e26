/*
 * Exposes a Route and implicitly converts any RouteProvider to its route where a Route is
 * expected.
 */
package uk.co.quarilix.aog

import akka.http.scaladsl.server.Route

trait RouteProvider {
  val route: Route
}

object RouteProvider {
  implicit def routeProviderIsRoute(routeProvider: RouteProvider): Route = routeProvider.route
}
