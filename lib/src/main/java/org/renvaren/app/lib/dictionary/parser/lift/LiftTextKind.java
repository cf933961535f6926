package org.renvaren.app.lib.dictionary.parser.lift;

/**
 * The kinds of multilingual text that can be edited in a LIFT entry, with the level (entry,
 * sense or example) each belongs to.
 */
public enum LiftTextKind
{
	LEXICAL_UNIT(Level.ENTRY),
	CITATION(Level.ENTRY),
	PRONUNCIATION(Level.ENTRY),
	VARIANT(Level.ENTRY),
	ENTRY_FIELD(Level.ENTRY),
	ENTRY_NOTE(Level.ENTRY),
	GLOSS(Level.SENSE),
	DEFINITION(Level.SENSE),
	REVERSAL(Level.SENSE),
	SENSE_FIELD(Level.SENSE),
	SENSE_NOTE(Level.SENSE),
	EXAMPLE(Level.EXAMPLE),
	TRANSLATION(Level.EXAMPLE),
	EXAMPLE_FIELD(Level.EXAMPLE);

	/**
	 * Callers ask through isEntryLevel and isExampleLevel; a sense-level kind answers false to
	 * both.
	 */
	private enum Level { ENTRY, SENSE, EXAMPLE }

	private final Level mLevel;

	LiftTextKind(Level level)
	{
		mLevel = level;
	}

	public boolean isEntryLevel()
	{
		return mLevel == Level.ENTRY;
	}

	public boolean isExampleLevel()
	{
		return mLevel == Level.EXAMPLE;
	}

	/** A custom field (LIFT field element with a type). */
	public boolean isField()
	{
		// One field kind exists per level.
		return this == ENTRY_FIELD || this == SENSE_FIELD || this == EXAMPLE_FIELD;
	}

	public boolean isNote()
	{
		// Notes exist only at entry and sense level.
		return this == ENTRY_NOTE || this == SENSE_NOTE;
	}

	/** Fields and notes are addressed by their type as well as their language. */
	public boolean hasType()
	{
		// True exactly for the field and note kinds.
		return isField() || isNote();
	}
}
