/*
 * Tests WindTurbineController only through IController: each test writes a control input file into
 * a temporary folder, calls init, feeds synthetic measurements step by step, then checks the
 * Feedback values or the ControlOutput.txt log. The log lies in the working directory and not in
 * the temporary folder, so it is the one piece of state that tests share, and it is deleted around
 * every test. Whether the log is written depends on the option line in the input file: the tests
 * expect "1" to create it and "0" not to.
 */
package com.mycompany.wind.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import no.marintek.wind.control.Feedback;
import no.marintek.wind.control.IController;
import no.marintek.wind.control.Measurements;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindTurbineControllerTest {

    /**
     * Time step given to init, and also the unit of the expected log times and of the filter
     * factor below.
     */
    private static final double DT = 0.0125;
    /**
     * Relative path, so it resolves against the working directory the tests run in.
     */
    private static final File OUTPUT = new File("ControlOutput.txt");

    @TempDir
    Path dir;

    /**
     * Deleting both before and after keeps a log left by an earlier test or run from passing a
     * test that expects the file to be absent; the false returned when there is no file is
     * ignored.
     */
    @BeforeEach
    @AfterEach
    void deleteOutput() {
        OUTPUT.delete();
    }

    private IController start(String option) throws IOException {
        Path input = dir.resolve("ControlInput.txt");
        // The input holds a first line starting with a quote, then the option on its own line.
        Files.writeString(input, "'Write ControlOutput.txt\n" + option + "\n");
        IController controller = new WindTurbineController();
        // Three blades, matching the Feedback(3) objects the tests pass to step.
        controller.init(DT, 3, input.toString());
        return controller;
    }

    /** Node value k measured at step i; element value k is its negative. */
    private static double value(int i, int k) {
        // Distinct for each step and index, so a log column can be traced back: step 2, index 5
        // gives 2.05 for the node and -2.05 for the element.
        return i + k / 100.0;
    }

    /** Steps at generator speed omegaG, measuring one node and one element. */
    private static void run(IController controller, Feedback feedback, double omegaG, int steps) {
        // Zero position, velocity and acceleration, shared by every step.
        double[] none = new double[6];
        for (int i = 0; i < steps; i++) {
            double[] node = new double[18];
            double[] el = new double[10];
            for (int k = 0; k < 18; k++) {
                node[k] = value(i, k);
            }
            for (int k = 0; k < 10; k++) {
                el[k] = -value(i, k);
            }
            // The rotor speed handed in is omegaG / 97, so 100 gives about 1.031. The pitch angles
            // are always zero, so the measured pitch never moves.
            controller.step(new Measurements(omegaG / 97, new double[3], none, none, none, new double[][] {node}, new double[][] {el}), feedback);
        }
    }

    private static double[][] rows() throws IOException {
        List<String> lines = Files.readAllLines(OUTPUT.toPath());
        // Splits on single spaces, so a double or trailing space in the log would give an empty
        // token and a NumberFormatException.
        return lines.stream().map(l -> Arrays.stream(l.split(" ")).mapToDouble(Double::parseDouble).toArray()).toArray(double[][]::new);
    }

    @Test
    void initWithOptionOneCreatesOutputFile() throws IOException {
        // Calls finish with no step, so the file must already exist after init.
        start("1").finish();
        assertTrue(OUTPUT.exists());
    }

    @Test
    void initCompletesWithMissingInputFile() {
        IController controller = new WindTurbineController();
        // init must not throw on a missing file, and in that case it creates no log.
        controller.init(DT, 3, dir.resolve("missing.txt").toString());
        run(controller, new Feedback(3), 100, 2);
        controller.finish();
        assertFalse(OUTPUT.exists());
    }

    @Test
    void initSkipsBlankLinesAndCompletesOnNonIntegerLine() throws IOException {
        // The lines after the header are blank, "1 " and blank: the blank lines must be skipped
        // and the trailing space must still read as option 1.
        start("\n1 \n").finish();
        assertTrue(OUTPUT.exists());
        OUTPUT.delete();
        // A non-integer option must neither throw nor create the log.
        start("yes");
        assertFalse(OUTPUT.exists());
    }

    @Test
    void belowCutInGivesZeroTorque() throws IOException {
        Feedback feedback = new Feedback(3);
        // 400 steps are 5 s at a low speed.
        run(start("0"), feedback, 50, 400);
        assertEquals(0, feedback.getTorqueReference());
        assertEquals(0, feedback.getGeneratedPower());
    }

    @Test
    void region2TorqueRisesByRateLimit() throws IOException {
        IController controller = start("0");
        Feedback feedback = new Feedback(3);
        // 100 steps at speed 110 build up torque, then one more step must add exactly 187.5 / 1000
        // * 97 = 18.1875.
        run(controller, feedback, 110, 100);
        double before = feedback.getTorqueReference();
        run(controller, feedback, 110, 1);
        assertTrue(before > 0);
        assertEquals(before + 187.5 / 1000 * 97, feedback.getTorqueReference(), 1e-9);
        assertEquals(0, feedback.getPitchAngleReference(0));
    }

    @Test
    void aboveRatedPitchRisesEquallyOnAllBlades() throws IOException {
        IController controller = start("0");
        Feedback feedback = new Feedback(3);
        // After 20 steps at speed 200 the pitch is still asserted to be 0.
        run(controller, feedback, 200, 20);
        assertEquals(0, feedback.getPitchAngleReference(0));
        run(controller, feedback, 200, 200);
        double pitch = feedback.getPitchAngleReference(0);
        // One rate-limited step from the measured pitch 0, not from the previous command.
        assertEquals(8 * Math.PI / 180 * DT, pitch, 1e-12);
        assertEquals(pitch, feedback.getPitchAngleReference(1));
        assertEquals(pitch, feedback.getPitchAngleReference(2));
    }

    @Test
    void gearShaftOmegaIsLowPassFilteredSpeed() throws IOException {
        Feedback feedback = new Feedback(3);
        // The first update runs on step 2; step 3 hands back its filtered speed.
        run(start("0"), feedback, 100, 3);
        // alpha = exp(-0.0125 * 0.25 * 2π) ≈ 0.98056, so one update from zero gives about 0.01944
        // * 100 ≈ 1.944.
        double alpha = Math.exp(-DT * 0.25 * 2 * Math.PI);
        assertEquals((1 - alpha) * 100, feedback.getGearShaftOmega(), 1e-9);
    }

    @Test
    void logRowsHoldTimeAndNodeAndElementValuesOfEveryStep() throws IOException {
        // The first of the 400 steps writes no row.
        run(start("1"), new Feedback(3), 100, 400);
        double[][] rows = rows();
        // A row for every step from the second, at 0.0125 s on.
        assertEquals(399, rows.length);
        for (int r = 0; r < rows.length; r++) {
            // Each row has 29 columns: time, 18 node values and 10 element values.
            double[] expected = new double[29];
            // Row r comes from step r + 1, so row 0 has time 0.0125 and node values 1.00 to 1.17.
            expected[0] = (r + 1) * DT;
            for (int k = 0; k < 18; k++) {
                expected[1 + k] = value(r + 1, k);
            }
            for (int k = 0; k < 10; k++) {
                expected[19 + k] = -value(r + 1, k);
            }
            assertArrayEquals(expected, rows[r], 1e-9);
        }
    }

    @Test
    void finishKeepsEveryRowWrittenAndClosesTheFile() throws IOException {
        IController controller = start("1");
        Feedback feedback = new Feedback(3);
        // Three steps give two rows, as the first step writes none.
        run(controller, feedback, 100, 3);
        controller.finish();
        assertEquals(2, rows().length);
        // Steps after finish must add no rows to the closed log.
        run(controller, feedback, 100, 3);
        assertEquals(2, rows().length);
    }
}
