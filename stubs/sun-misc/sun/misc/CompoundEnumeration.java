/*
 * Stand-in for sun.misc.CompoundEnumeration, an internal class of JDK 8 that JDK 9 and later no
 * longer have. DirectLoadURLClassLoader imports it. It is compiled into the module jdk.unsupported
 * with --patch-module, and a JVM that uses DirectLoadURLClassLoader.getResources needs the same
 * flag (see the README).
 */
package sun.misc;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of each given Enumeration in turn, in the order given.
 */
public class CompoundEnumeration<E> implements Enumeration<E>
{
    private final Enumeration<E>[] enums;
    private int index = 0;

    public CompoundEnumeration(Enumeration<E>[] enums)
    {
        this.enums = enums;
    }

    @Override
    public boolean hasMoreElements()
    {
        while (index < enums.length)
        {
            if (enums[index] != null && enums[index].hasMoreElements())
            {
                return true;
            }
            index++;
        }
        return false;
    }

    @Override
    public E nextElement()
    {
        if (!hasMoreElements())
        {
            throw new NoSuchElementException();
        }
        return enums[index].nextElement();
    }
}
