package org.renvaren.app.lib.dictionary.lexicon;

/**
 * The abstract Field class is the base class of pronunciation fields, exemplar fields, and other note fields.
 *
 */
public abstract class Field
{
}
