/*
 * One parsed arrival, built by TrainRepository.parseTrains.
 */
package app.bus

data class TrainInfo(
    val lastStop: String,
    val lineName: String,
    val inMinutes: Int,
    val arrivalTimestamp: Long,
    val trainId: String,
    val isExpressDiamond: Boolean
)
