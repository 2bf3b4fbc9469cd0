/*
 * Package-private AbstractSequence subclass with no members, serving as SequencesKt's superclass.
 */
package app.sequences;

class SequenceBase extends AbstractSequence {
}
