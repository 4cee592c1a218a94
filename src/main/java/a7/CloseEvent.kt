package a7

/** The close event of the deleted-messages screens (model.CloseEvent). */
typealias CloseEvent = model.CloseEvent
