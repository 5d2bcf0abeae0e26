/*
 * Lets any Flow drop its materialized value through an implicit extension.
 */
package akka

import akka.stream.scaladsl.Flow

trait Flows {
  
  implicit class FlowExtensions[IN, OUT, MAT](flow: Flow[IN, OUT, MAT]) {
    
    /**
     * The flow still materializes its value, but mapMaterializedValue replaces it with NotUsed.
     */
    def notUsed: Flow[IN, OUT, NotUsed] = flow.mapMaterializedValue(_ => NotUsed)
    
  }
  
}

object Flows extends Flows
