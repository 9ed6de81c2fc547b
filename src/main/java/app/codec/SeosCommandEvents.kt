package app.codec

/** The endpoint server issued a key. */
class IssueEvent : Event(Event.Type.COUNT, IssueEvent::class.java.simpleName to 1)

/** The endpoint server revoked a key. */
class RevokeEvent : Event(Event.Type.COUNT, RevokeEvent::class.java.simpleName to 1)

/** The endpoint server updated a key. */
class UpdateEvent : Event(Event.Type.COUNT, UpdateEvent::class.java.simpleName to 1)
