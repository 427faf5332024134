/*
 * Declares an empty generic interface with two type parameters and no members.
 */
package f5;

public interface a_2<T, E> {
}
