package app.codec

/** A migration or update run on the task queue. */
interface MigrationJob : StateReader
