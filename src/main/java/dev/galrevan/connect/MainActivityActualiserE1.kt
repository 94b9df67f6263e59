/*
 * Reads activity.seq anew on each call and sends it with the PC state request made through Api;
 * the result may be null.
 */
package dev.galrevan.connect

/** Interroge le PC [pc] sur son état. */
private class MainActivityActualiserE1(
    private val pc: Pc,
    private val activity: MainActivity
) {
    suspend operator fun invoke(): EtatPc? = Api(pc).etat(activity.seq)
}
