// Stand-in for the simulation program's controller API: what the host measured at one time
// step, handed in through the constructor. Only the members the controller calls.
package no.marintek.wind.control;

public class Measurements {

    private double omega;
    private double[] pitchAngles;
    private double[] position;
    private double[] velocity;
    private double[] acceleration;
    private double[][] addNodeMeas;
    private double[][] addNelMeas;

    /**
     * @param omega rotor speed [rad/s]
     * @param pitchAngles pitch angle per blade [rad]
     * @param position global position and rotation (six values)
     * @param velocity global velocities (six values)
     * @param acceleration global accelerations (six values)
     * @param addNodeMeas additional node measurements, 18 values each
     * @param addNelMeas element measurements, 10 values each
     */
    public Measurements(double omega, double[] pitchAngles, double[] position, double[] velocity,
            double[] acceleration, double[][] addNodeMeas, double[][] addNelMeas) {
        this.omega = omega;
        this.pitchAngles = pitchAngles;
        this.position = position;
        this.velocity = velocity;
        this.acceleration = acceleration;
        this.addNodeMeas = addNodeMeas;
        this.addNelMeas = addNelMeas;
    }

    public double getOmega() {
        return omega;
    }

    public double getPitchAngle(int blade) {
        return pitchAngles[blade];
    }

    public double[] getPosition() {
        return position;
    }

    public double[] getVelocity() {
        return velocity;
    }

    public double[] getAcceleration() {
        return acceleration;
    }

    public int getNnodMeas() {
        return addNodeMeas.length;
    }

    public double[] getAddNodeMeas(int i) {
        return addNodeMeas[i];
    }

    public int getNelMeas() {
        return addNelMeas.length;
    }

    public double[] getAddNelMeas(int i) {
        return addNelMeas[i];
    }
}
