/*
 * Holds the settings for one profiling run, with defaults, as an immutable value whose setters
 * each return a changed copy and leave the original untouched. Run ids come from one counter
 * shared by all instances in the JVM.
 */
package com.nortevik.spark.profiler

import java.util.concurrent.atomic.AtomicInteger

/**
 * The runId default is evaluated at each construction, but copy keeps the current id, so only new
 * instances and withNewRunId draw a fresh one.
 */
case class RunParameters(runId: String = RunParameters.nextRunId(),
                         event: String = "cpu",
                         samplingInterval: Long = 1000000L,
                         frameBufferSize: Long = 5000000L,
                         format: String = "svg",
                         separateThreads: Boolean = false,
                         profilingTimeInMs: Long = 0L,
                         sleepTimeInMs: Long = 0L,
                         local: Boolean = false,
                         remote: Boolean = true,
                         warmUp: Boolean = false,
                         location: Option[String] = None) {

  def withNewRunId(): RunParameters = copy(runId = RunParameters.nextRunId())

  def setRunId(id: String): RunParameters = copy(runId = id)

  def setEvent(event: String): RunParameters = copy(event = event)

  def setSamplingInterval(samplingInterval: Long): RunParameters =
    copy(samplingInterval = samplingInterval)

  def setFrameBufferSize(frameBufferSize: Long): RunParameters =
    copy(frameBufferSize = frameBufferSize)

  def setFormat(format: String): RunParameters = copy(format = format)

  def setSeparateThreads(separateThreads: Boolean): RunParameters =
    copy(separateThreads = separateThreads)

  def setProfilingTimeInMs(profilingTimeInMs: Long): RunParameters =
    copy(profilingTimeInMs = profilingTimeInMs)

  def setSleepTimeInMs(sleepTimeInMs: Long): RunParameters =
    copy(sleepTimeInMs = sleepTimeInMs)

  def setLocal(local: Boolean): RunParameters = copy(local = local)

  def setRemote(remote: Boolean): RunParameters = copy(remote = remote)

  def setWarmUp(warmup: Boolean): RunParameters = copy(warmUp = warmup)

  def resetLocation(): RunParameters = copy(location = None)

  /**
   * Option turns a null argument into None, the same result as resetLocation.
   */
  def setLocation(location: String): RunParameters = copy(location = Option(location))
}

object RunParameters {

  /**
   * Starts at zero, so the first id handed out is "00001".
   */
  private[this] val idGenerator: AtomicInteger = new AtomicInteger(0)

  def nextRunId(): String = {
    // Zero-padded to at least five digits, so the third call returns "00003"; incrementAndGet
    // gives concurrent callers distinct numbers.
    f"${idGenerator.incrementAndGet()}%05d"
  }
}
