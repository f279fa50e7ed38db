/*
 * Holds both directions' arrival lists with their heading labels.
 */
package app.bus

data class TrainResponse(
    val uptown: List<TrainInfo>,
    val downtown: List<TrainInfo>,
    val uptownLabel: String,
    val downtownLabel: String
)
