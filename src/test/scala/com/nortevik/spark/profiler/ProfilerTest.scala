/*
 * Checks FlameGraphUtils and RunParameters. FlameGraphUtils turns a folded stack profile, plain or
 * gzipped, into an SVG flame graph at toFlameGraphPath of the profile, and fails with a
 * SparkException on a file with no stacks. RunParameters gives five-digit run ids that rise with
 * each instance. The flame graph script comes from the stubs directory through
 * FLAME_GRAPH_URL_PROPERTY, which is set before any conversion.
 */
package com.nortevik.spark.profiler

import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.zip.GZIPOutputStream

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.junit.Assert._
import org.junit.Test

import org.apache.spark.SparkException

class ProfilerTest {
  @Test def foldedProfileBecomesAnSvg(): Unit = {
    System.setProperty(FlameGraphUtils.FLAME_GRAPH_URL_PROPERTY,
      new File("stubs/flamegraph.pl").toURI.toString)
    val dir = Files.createTempDirectory("profiles").toFile
    // Lines merge by stack: main totals 3+2+4+1 = 10, a totals 3+2 = 5, b 3, and c 4+1 = 5 from
    // two separate lines.
    val folded = "main;a;b 3\nmain;a 2\nmain;c 4\nmain;c 1\n".getBytes(UTF_8)
    val plain = new File(dir, "plain")
    Files.write(plain.toPath, folded)
    val gzipped = new File(dir, "gzipped.gz")
    val out = new GZIPOutputStream(new FileOutputStream(gzipped))
    try out.write(folded) finally out.close()
    // A path marked on the process's shared filesystem stays until that filesystem is closed.
    new Path(plain.getPath).getFileSystem(new Configuration()).deleteOnExit(new Path(plain.getPath))

    val svgs = Seq(plain, gzipped).map { profile =>
      val svg = FlameGraphUtils.toFlameGraph(profile.getPath)
      assertEquals(FlameGraphUtils.toFlameGraphPath(profile.getPath), svg)
      new String(Files.readAllBytes(new File(svg).toPath), UTF_8)
    }
    for (title <- Seq("main (10 samples)", "a (5 samples)", "b (3 samples)", "c (5 samples)")) {
      assertTrue(title, svgs.forall(_.contains(s"<title>$title</title>")))
    }
    // Four rects, one per distinct frame, show that the two c lines were merged.
    assertEquals(4, "<rect ".r.findAllIn(svgs.head).size)
    // Neither the conversion nor the pending deleteOnExit has removed the plain profile.
    assertTrue(plain.exists)

    val unreadable = new File(dir, "unreadable")
    Files.write(unreadable.toPath, "no stacks here\n".getBytes(UTF_8))
    assertThrows(classOf[SparkException], () => FlameGraphUtils.toFlameGraph(unreadable.getPath))
  }

  @Test def runParameters(): Unit = {
    val first = RunParameters()
    val second = RunParameters()
    // Run ids are five decimal digits, and a later instance gets a larger one.
    assertTrue(first.runId.matches("\\d{5}"))
    assertTrue(second.runId.toInt > first.runId.toInt)
    // The setters give a value with the new event and flag but the same run id, whereas
    // withNewRunId changes it.
    val copy = first.setEvent("wall").setLocal(true)
    assertEquals(("wall", true, first.runId), (copy.event, copy.local, copy.runId))
    assertNotEquals(first.runId, first.withNewRunId().runId)
    // Setting the location to null clears an earlier location to None.
    assertEquals(None, first.setLocation("dbfs:/p").setLocation(null).location)
  }
}
