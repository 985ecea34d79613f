// Stand-in for Kotlin's AbstractList iterator starting at an index.
package t5;

public final class a_2 implements e6.a_2 {
    public final c_2 list;
    public int index;

    public a_2(c_2 list, int index) {
        this.list = list;
        this.index = index;
    }

    @Override
    public boolean hasNext() {
        return index < list.b();
    }

    @Override
    public Object next() {
        return list.get(index++);
    }
}
