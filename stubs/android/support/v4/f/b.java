package android.support.v4.f;

import java.util.HashSet;

/**
 * Stand-in for the support library's obfuscated small-set class (android.support.v4.f.b), which the
 * support 28.0.0 jars on the class path do not hold under this name: a plain java.util Set.
 */
public class b<E> extends HashSet<E> {
}
