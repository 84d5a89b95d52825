/*
 * Declares an empty State type with no fields or behaviour.
 */
package au.com.velrerex.entities;

public class State {
}
