// Stand-in for the simulation program's controller API: keeps what the controller hands back at
// each time step. Only the members the controller and the example host call.
package no.marintek.wind.control;

public class Feedback {

    private double gearShaftOmega;
    private double generatedPower;
    private double[] pitchAngleReference;
    private double torqueReference;

    public Feedback(int nblades) {
        pitchAngleReference = new double[nblades];
    }

    public void setGearShaftOmega(double gearShaftOmega) {
        this.gearShaftOmega = gearShaftOmega;
    }

    public double getGearShaftOmega() {
        return gearShaftOmega;
    }

    public void setGeneratedPower(double generatedPower) {
        this.generatedPower = generatedPower;
    }

    public double getGeneratedPower() {
        return generatedPower;
    }

    public void setPitchAngleReference(int blade, double pitch) {
        pitchAngleReference[blade] = pitch;
    }

    public double getPitchAngleReference(int blade) {
        return pitchAngleReference[blade];
    }

    public void setTorqueReference(double torqueReference) {
        this.torqueReference = torqueReference;
    }

    public double getTorqueReference() {
        return torqueReference;
    }
}
