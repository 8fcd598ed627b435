package com.nortevik.spark.profiler

import java.net.URL
import java.nio.file.{Files, StandardCopyOption}
import java.util.zip.GZIPInputStream

import scala.sys.process._

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.spark_project.guava.io.Closeables

import org.apache.spark.SparkException
import org.apache.spark.internal.config.SparkInternals.Utils

object FlameGraphUtils {

  /** The JVM system property that names the URL `flamegraph.pl` is downloaded from. */
  val FLAME_GRAPH_URL_PROPERTY = "spark.databricks.profiler.flameGraphUrl"

  /**
   * Download `flamegraph.pl` into a temporary directory and then return the path of it.
   */
  private lazy val exec: String = {
    val scriptUrl = new URL(System.getProperty(FLAME_GRAPH_URL_PROPERTY,
      "https://raw.githubusercontent.com/brendangregg/FlameGraph/master/flamegraph.pl"))
    val dir = Utils.createTempDir(namePrefix = "FlameGraph").toPath
    val script = dir resolve "flamegraph.pl"
    val stream = scriptUrl.openStream()
    try {
      Files.copy(stream, script, StandardCopyOption.REPLACE_EXISTING)
    } finally {
      Closeables.close(stream, false)
    }
    Utils.chmod700(script.toFile)
    script.toString
  }

  private lazy val hadoopConf = new Configuration()

  def toFlameGraphPath(path: String): String = path.stripSuffix(".gz") + ".svg"

  def toFlameGraph(profile: String): String = toFlameGraph(profile, toFlameGraphPath(profile))

  def toFlameGraph(
    originName: String,
    destName: String,
    options: Seq[String] = Seq("--colors=java")
  ): String = {
    val origin = new Path(originName)
    // An instance of its own, as the cached one is shared by the whole process.
    val fs = FileSystem.newInstance(origin.toUri, hadoopConf)

    try {
      val dest = fs.create(new Path(destName))
      val exitValue = (exec +: options)
        .#<(
          if (originName.endsWith(".gz")) {
            new GZIPInputStream(fs.open(origin), 8192)
          } else {
            fs.open(origin)
          }
        )
        // The SVG is copied by the output thread of the process, which exitValue waits for.
        .run(BasicIO.standard(false).withOutput { svg =>
          try BasicIO.transferFully(svg, dest) finally dest.close()
        })
        .exitValue()

      if (exitValue != 0) {
        throw new SparkException(s"FrameGraph exited with non-zero return code '$exitValue'.")
      }
    } finally {
      Closeables.close(fs, false)
    }

    destName
  }
}
