// Stand-in for the simulation program that loads the controller: an example host that replays
// measurements from a file through IController and prints what the controller hands back.
package com.mycompany.wind.control;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import no.marintek.wind.control.Feedback;
import no.marintek.wind.control.IController;
import no.marintek.wind.control.Measurements;

public class Simulator {

    /**
     * Replay a measurements file through the controller
     * @param args dt, nblades, control input file, measurements file, [nodes]
     */
    public static void main(String[] args) throws IOException {
        double dt = Double.parseDouble(args[0]);
        int nblades = Integer.parseInt(args[1]);
        int nodes = args.length > 4 ? Integer.parseInt(args[4]) : 0;

        IController controller = new WindTurbineController();
        controller.init(dt, nblades, args[2]);
        Feedback feedback = new Feedback(nblades);
        double[] none = new double[6]; // no platform motion in the replay

        try (BufferedReader in = new BufferedReader(new FileReader(args[3]))) {
            String lineString;
            int nstep = 0;
            while ((lineString = in.readLine()) != null) {
                if (lineString.isBlank()) {
                    continue;
                }
                // Row: rotor speed, pitch per blade, nodes * 18 node values, then 10 per element
                double[] v = Arrays.stream(lineString.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
                int first = 1 + nblades;
                double[][] nodeMeas = new double[nodes][];
                for (int i = 0; i < nodes; i++) {
                    nodeMeas[i] = Arrays.copyOfRange(v, first + 18 * i, first + 18 * (i + 1));
                }
                first += 18 * nodes;
                double[][] elMeas = new double[(v.length - first) / 10][];
                for (int i = 0; i < elMeas.length; i++) {
                    elMeas[i] = Arrays.copyOfRange(v, first + 10 * i, first + 10 * (i + 1));
                }
                controller.step(new Measurements(v[0], Arrays.copyOfRange(v, 1, 1 + nblades), none, none, none, nodeMeas, elMeas), feedback);

                String line = "" + nstep * dt + " " + feedback.getTorqueReference() + " " + feedback.getGeneratedPower() + " " + feedback.getGearShaftOmega();
                for (int i = 0; i < nblades; i++) {
                    line += " " + feedback.getPitchAngleReference(i);
                }
                System.out.println(line);
                nstep++;
            }
        }
        controller.finish();
    }
}
