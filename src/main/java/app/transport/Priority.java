/*
 * Three priority levels; EventTest checks that each Event factory sets one of them.
 */
package app.transport;

/** The priority an Event carries. */
public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
