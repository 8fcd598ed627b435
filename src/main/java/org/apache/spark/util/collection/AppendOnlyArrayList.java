package org.apache.spark.util.collection;

import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.serializers.JavaSerializer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.spark.annotation.Private;

/**
 * A simple array list that only supports appending and clearing.
 * The backing list can be read/written by several threads.
 * Snapshots only see the elements that were present when they were taken.
 */
@Private
@ThreadSafe
public class AppendOnlyArrayList<T> extends AbstractList<T> implements RandomAccess, Serializable {

  @GuardedBy("this")
  private List<T> underlying;

  public AppendOnlyArrayList() {
    // Creates the initial backing list.
    clear();
  }

  @Override
  public synchronized void clear() {
    // Swaps in a new list instead of emptying the current one, so snapshots taken earlier keep
    // reading the old list and never see their elements vanish.
    underlying = Collections.synchronizedList(new ArrayList<T>());
  }

  /**
   * Returns a read-only view of the elements added so far.
   * Elements appended afterwards are not visible through the returned list.
   */
  public synchronized List<T> snapshot() {
    // Taken under the lock so the captured size matches the list at this moment.
    return new ImmutableSlice<>(underlying);
  }

  @Override
  public synchronized boolean add(T t) {
    return underlying.add(t);
  }

  @Override
  public synchronized boolean addAll(Collection<? extends T> t) {
    return underlying.addAll(t);
  }

  @Override
  public synchronized T get(int index) {
    return underlying.get(index);
  }

  @Override
  public synchronized int size() {
    return underlying.size();
  }

  /* Serialized while holding the list's lock */
  private synchronized void writeObject(ObjectOutputStream stream) throws IOException {
    // Holding the lock keeps add and clear from growing or replacing underlying mid-write.
    stream.defaultWriteObject();
  }

  // Fixed-size view over the first elements of a shared backing list
  @Immutable
  @DefaultSerializer(JavaSerializer.class)
  static class ImmutableSlice<T> extends AbstractList<T> implements Serializable {
    private final int size;
    private final List<T> underlying;
    ImmutableSlice(List<T> underlying) {
      // The size is fixed here. Because the backing list only grows until clear replaces it, later
      // appends fall past this bound and stay hidden.
      this.size = underlying.size();
      this.underlying = underlying;
    }

    @Override
    public T get(int index) {
      if (index < this.size)
        return this.underlying.get(index);
      else
        throw new IndexOutOfBoundsException("Index: "+index+", Size: "+this.size);
    }

    @Override
    public int size() {
      return this.size;
    }

    private Object writeReplace() throws ObjectStreamException {
      // Serialize only the elements visible in this slice
      ArrayList<T> result = new ArrayList<T>(this.size);
      for(int i = 0; i < this.size; i++) {
        // Copies only the first size elements, so the serialized form no longer shares the backing
        // list. For example, a slice of 3 over a list now holding 5 writes 3.
        result.add(this.underlying.get(i));
      }
      return Collections.unmodifiableList(result);
    }
  }
}
