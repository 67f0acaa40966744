package app.regression

/** A status tag: its text and the tone it is shown in. */
data class RunTag(val text: String, val tone: LabelLevel = LabelLevel.Dim)
