/*
 * Array-backed FIFO of FillSegments. poll advances head, nulls the freed slot and returns null
 * when empty.
 */
package com.miritor.animemangacoloringpages;

public class SegmentQueue
{

    private FillSegment[] items;
    private int head;
    private int size;

    public SegmentQueue(int capacity)
    {
        items = new FillSegment[capacity];
        head = 0;
        size = 0;
    }

    public void add(FillSegment segment)
    {
        // Growth happens only when the tail reaches the array end. Example: capacity 4, head 2,
        // size 2 becomes an array of 8 with the two items at 0..1.
        if (size + head == items.length)
        {
            FillSegment[] newElements = new FillSegment[items.length * 2];
            System.arraycopy(items, head, newElements, 0, size);
            items = newElements;
            head = 0;
        }
        items[head + size++] = segment;
    }
    public int size(){
        return size;
    }
    public FillSegment poll()
    {
        if (size <= 0)
            return null;

        FillSegment first = items[head];
        items[head] = null;
        ++head;
        --size;
        return first;
    }
}
