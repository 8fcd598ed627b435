/*
 * Checks that an AppendOnlyArrayList snapshot keeps the elements present when it was taken,
 * through later adds and a clear. It also checks that the list and its snapshots survive Java and
 * Kryo serialization. javaCopy round-trips a value through Java serialization.
 */
package org.apache.spark.util.collection

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}
import java.util.Arrays.asList

import org.junit.Assert._
import org.junit.Test

import org.apache.spark.SparkConf
import org.apache.spark.serializer.KryoSerializer

class AppendOnlyArrayListTest {
  private def javaCopy(value: AnyRef): AnyRef = {
    val bytes = new ByteArrayOutputStream()
    new ObjectOutputStream(bytes).writeObject(value)
    new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray)).readObject()
  }

  @Test def snapshotsStayFixed(): Unit = {
    val list = new AppendOnlyArrayList[String]()
    list.add("a")
    list.addAll(asList("b", "c"))
    val snapshot = list.snapshot()
    list.add("d")
    assertEquals(asList("a", "b", "c"), snapshot)
    // The snapshot ends at its own size of 3, not the list's 4.
    assertThrows(classOf[IndexOutOfBoundsException], () => snapshot.get(3))

    assertEquals(asList("a", "b", "c", "d"), javaCopy(list))
    val copied = javaCopy(snapshot)
    // Java serialization turns the snapshot into another list type with the same elements.
    assertFalse(copied.isInstanceOf[AppendOnlyArrayList.ImmutableSlice[_]])
    assertEquals(asList("a", "b", "c"), copied)
    val kryo = new KryoSerializer(new SparkConf()).newInstance()
    assertEquals(asList("a", "b", "c"), kryo.deserialize[AnyRef](kryo.serialize(snapshot)))

    list.clear()
    assertEquals(0, list.size())
    // Clearing the list leaves the snapshot's elements as they were.
    assertEquals(asList("a", "b", "c"), snapshot)
  }
}
