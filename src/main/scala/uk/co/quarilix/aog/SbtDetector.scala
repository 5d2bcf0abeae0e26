/*
 * Reports sbt by finding the class sbt.Run on the current thread's call stack.
 */
package uk.co.quarilix.aog

object SbtDetector {
  def isRunningInSbt: Boolean = Thread.currentThread
    .getStackTrace()
    .map(_.getClassName())
    .contains("sbt.Run")
}
