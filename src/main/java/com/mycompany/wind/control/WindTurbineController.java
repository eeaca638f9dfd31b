package com.mycompany.wind.control;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import no.marintek.wind.control.Feedback;
import no.marintek.wind.control.IController;
import no.marintek.wind.control.Measurements;

public class WindTurbineController implements IController {

    //Controller variables:
    private int nblades;
    private int nstep; //number of timesteps
    private double simTime;
    private double dt;
    //OpenFAST variables, control parameters
    private int ConstPower = 0;
    private double cornerFreq = 0.25; //Hz
    private double kK = 0.109965;
    private double kI = 0.008068634;
    private double kP = 0.01882681;
    private double VS_CtInSp = 70.16224;
    private double VS_Rgn2K = 2.332287;
    private double VS_Rgn2Sp = 91.21091;
    private double VS_SlPc = 10;
    private double VS_Rgn3MP = 1; //deg
    private double Pnom = 5.2966E6; //W
    private double Tnom = 43093.55; //Nm
    private double Ng = 97;
    private double omega_g_nom = 122.9096; // rated generator speed [rad/s]
    private double Qgmax = 47356; //Nm
    private double Qgmin = 0; //Nm
    private double dQgmax = 15000; //Nm/s
    private double dQgmin = -15000; //Nm/s
    private double th_max = 90; //deg
    private double th_min = 0; //deg;
    private double dthmax = 8; //deg/s;
    private double dthmin = -8; //deg/s;

    private double dTcontroller = 0.0125;   //controller time need to be multiple (usually equal) of soluton time

    private double lastControlTime = 0;
    private double ElapsedTime = 0;

    private double initialPitch = 0; //pitch angle for initial acceleration [deg]
    private double warmUpTime = 0;

    //control variables
    private int endWarmUp = 0;

    private double  oldTorque;
    private double  oldIntErr;
    private double  oldOmegaGf;
    private double newTorque;
    private double  newIntErr;
    private double  newOmegaGf;
    private double[] measPitch;
    private double[] oldPitchC;
    private double[] newPitchC;
    private double dPitch;

    //Outputfile
    private int writeOutputFile = 0;
    private int writePos = 0;
    private int writeVel = 0;
    private int writeAcc = 0;

    BufferedWriter out;
    FileWriter fstream;
    private double dTwrite = 0.0125;
    private double lastWriteTime = 0;
    private double ElapsedTimeW = 0;

    private int fixedPitchOn = 0;
    private double fixedPitch = 0;

    /**
     * Init controller
     * @param dt time step
     * @param nblades Number of blades
     * @param filename Name of input file
     */
    public void init(double dt, int nblades, String filename) {
        BufferedReader inputStream = null;

        simTime = 0;
        this.nblades = nblades;
        this.dt = dt;
        nstep = 0;

        oldTorque = 0;
        oldIntErr = 0;
        oldOmegaGf = 0;
        newTorque = 0;
        newIntErr = 0;
        newOmegaGf = 0;
        measPitch = new double[nblades];
        oldPitchC = new double[nblades];
        newPitchC = new double[nblades];


        // Read inputfile
        try {

            inputStream = new BufferedReader(new FileReader(filename));
            String lineString;

            System.out.println(" ");
            System.out.println("Control System Input ECHO:");
            System.out.println(" ");

            int aposind;
            aposind = -1;

            while ((lineString = inputStream.readLine()) != null) {

                aposind = lineString.indexOf('\'');		//Finner '
                if (aposind == -1 && !lineString.isBlank()) {

                    // Every non-blank line without an apostrophe sets writeOutputFile, so the last
                    // such line wins; a non-integer line ends the reading with an error.
                    writeOutputFile = Integer.parseInt(lineString.trim());
                    if (writeOutputFile == 1) {
                        System.out.println("Output file ControlOutput.txt will be created");
                    } else {
                        System.out.println("No control output file will be created");
                    }

                }
            }
            System.out.println(" ");
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }


        //Compute some of the OpenFAST control-law variables
        cornerFreq *= 2 * Math.PI; //[rad/s]    GK - 1st-order low-pass filter corner frequency [rad/s]
        // Degree-to-radian scaling happens on every init call, so these fields hold degrees only
        // before the first call.
        th_max = th_max * Math.PI / 180; //[rad]
        th_min = th_min * Math.PI / 180; //[rad]
        dthmax = dthmax * Math.PI / 180; //[rad/s]
        dthmin = dthmin * Math.PI / 180; //[rad/s]
        initialPitch = initialPitch * Math.PI / 180;
        fixedPitch = fixedPitch * Math.PI / 180;
        VS_Rgn3MP = VS_Rgn3MP * Math.PI / 180; //deg->rad;


        System.out.println("Controller successfully initialized");
        System.out.println(" ");
        /////// Outputfile
        if (writeOutputFile == 1) {
            try {
                // Create file
                fstream = new FileWriter("ControlOutput.txt");
                out = new BufferedWriter(fstream);
            } catch (Exception e) {
                System.err.println("Error: " + e.getMessage());
            }
        }


    }

    /**
     * Calculate angular speed and pitch (this method is called frequently, each timestep)
     * @param measurements Measurements at present timestep
     * @param feedback Calculated feedback returned to simulator.
     */
    public void step(Measurements measurements, Feedback feedback)
    {
        double w = measurements.getOmega();
        double omega_g = w * Ng; //gearbox (generator side) speed [rad/s]
        for (int i = 0; i < nblades; i++) {
            measPitch[i] = measurements.getPitchAngle(i);
        }

        nstep++;
        // First step gives simTime 0 and ElapsedTime 0, so no control update runs on it.
        simTime = (nstep - 1) * dt;

        /////// Write information to file
        double[] pos = measurements.getPosition();
        double[] vel = measurements.getVelocity();
        double[] accel = measurements.getAcceleration();

        if (writeOutputFile == 1) {
            ElapsedTimeW = simTime - lastWriteTime;

            if (dTwrite <= (ElapsedTimeW*1.00001) ) {      // small tolerance against rounding of the elapsed time
                printMeasurements(measurements, pos, vel, accel);
                lastWriteTime = simTime;
            }
        }


        // Control algorithm


        feedback.setGearShaftOmega(newOmegaGf);
        feedback.setGeneratedPower(measurements.getOmega() * newTorque / 1000 * Ng); // Adjusted for gearbox



        /////////////////////////////////////////////////////////
        // Normal control - Region 2
        /////////////////////////////////////////////////////////
        ElapsedTime = simTime - lastControlTime;

        // With dt 0.0125 the second step gives elapsed 0.0125 and passes; dTcontroller must be a
        // multiple of dt.
        if (dTcontroller <= (ElapsedTime*1.00001) ) {      // small tolerance against rounding of the elapsed time
            normalControl(omega_g);

            lastControlTime = simTime;
        }

        /////////////////////////////////////////////////////////
        // Wind turbine warm-up
        /////////////////////////////////////////////////////////

        // Send control information back to the simulator
        for (int i = 0; i < nblades; i++) {
            feedback.setPitchAngleReference(i, newPitchC[i]);
        }
        // setTorqueReference NM
        feedback.setTorqueReference(newTorque/1000*Ng);


    // Pitch ramps to initialPitch over the first half of warm-up and holds for the second half;
    // with warmUpTime 0 this branch never runs.
    if ( simTime < warmUpTime ) {

            double WUpitch = 0;
            if ( simTime < warmUpTime/2) {
                WUpitch = initialPitch * simTime / (warmUpTime/2);
            }
            else {
                WUpitch = initialPitch;
            }
            // Pitch angle saturation
            WUpitch = Math.min(Math.max(WUpitch, th_min), th_max);

            // Pitch rate saturation

            dPitch = Math.min(Math.max((WUpitch - measPitch[0]) / ElapsedTime, dthmin), dthmax);
            // All blades follow the rate-limited value from blade 0's measured pitch.
            WUpitch = measPitch[0] + dPitch * ElapsedTime;

            // Pitch angle saturation
            WUpitch = Math.min(Math.max(WUpitch, th_min), th_max);

            for (int j = 0; j < nblades; j++) {
                feedback.setPitchAngleReference(j, WUpitch);
                // Keeps the pitch state equal to the warm-up command so pitch control continues
                // from it.
                oldPitchC[j] = WUpitch;
                newPitchC[j] = WUpitch;
            }

            return;
        }


    // Overrides only pitch; torque still comes from normalControl.
    if (fixedPitchOn == 1) {
            for (int j = 0; j < nblades; j++) {
            feedback.setPitchAngleReference(j, fixedPitch);
            oldPitchC[j] = fixedPitch;
            newPitchC[j] = fixedPitch;
            dPitch = 0;
        }
            return;
        }
    }

    /**
     * Method finish is called at the end of the simulation, and closes the output file.
     */

    public void finish() {
        // Runs only when the output file was requested in init.
        if (writeOutputFile == 1) {
            try {
                out.flush();
                // Close output stream
                out.close();

            } catch (Exception e) {
                System.err.println("Error: " + e.getMessage());
            }
        }
    }

    /**
     * Printing some of the measurements (position, velocities, accelerations), passed by reference as parameters of type 'double array'.
     * @param measurements Averaged measurements at present timestep.
     * @param pos Global position and rotation vector.
     * @param vel Global translational and rotational velocities.
     * @param accel Global translational and rotational accelerations.
     */

    private void printMeasurements(Measurements measurements, double[] pos, double[] vel, double[] accel) {
        try {
            out.write("" + simTime);
            if (writePos == 1) {

                out.write(" " + pos[0] + " " + pos[1] + " " + pos[2] + " " + pos[3] + " " + pos[4] + " " + pos[5]);


                // Assumes at least three blades.
                out.write(" " + measPitch[0] + " " + measPitch[1] + " " + measPitch[2]);
            } //close writePos

            if (writeVel == 1) {

                out.write(" " + vel[0] + " " + vel[1] + " " + vel[2] + " " + vel[3] + " " + vel[4] + " " + vel[5]);
            }
            if (writeAcc == 1) {

                out.write(" " + accel[0] + " " + accel[1] + " " + accel[2] + " " + accel[3] + " " + accel[4] + " " + accel[5]);
            }
            int nnodMeas = measurements.getNnodMeas();
            if (nnodMeas > 0) {
                for (int i = 0; i < nnodMeas; i++) {
                    double[] adn = measurements.getAddNodeMeas(i);
                    // Each node measurement array must hold at least 18 values.
                    out.write(" " + adn[0] + " " + adn[1] + " " + adn[2] + " " + adn[3] + " " + adn[4] + " " + adn[5]);
                    out.write(" " + adn[6] + " " + adn[7] + " " + adn[8] + " " + adn[9] + " " + adn[10] + " " + adn[11]);
                    out.write(" " + adn[12] + " " + adn[13] + " " + adn[14] + " " + adn[15] + " " + adn[16] + " " + adn[17]);
                }
            }

            int nelMeas = measurements.getNelMeas();
            if (nelMeas > 0) {
                for (int i = 0; i < nelMeas; i++) {
                    double[] ade = measurements.getAddNelMeas(i);
                    // Each element measurement array must hold at least 10 values.
                    out.write(" " + ade[0] + " " + ade[1] + " " + ade[2] + " " + ade[3] + " " + ade[4] + " " + ade[5]);
                    out.write(" " + ade[6] + " " + ade[7] + " " + ade[8] + " " + ade[9]);
                }
            }

            out.newLine();
            // Flushed on every row so the log holds data even without finish.
            out.flush(); //to save data in log

        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        }
    } //printMeasurements

    /**
     * Normal control developed for Region 2 - good a start
     * @param omega_g generator side speed [rad/s]
     */

    private void normalControl(double omega_g) {
        // With cornerFreq 1.5708 rad/s and a 0.0125 s interval, Alpha is about 0.9806, so each
        // update takes about 2 percent of the new speed.
        double Alpha = Math.exp(-1.0 * ElapsedTime * cornerFreq);
        newOmegaGf = (1 - Alpha) * omega_g + Alpha * oldOmegaGf;  // low-pass filtered speed

        // 0.99 * 122.9096 gives about 121.68 rad/s.
        double VS_RtGnSp = 0.99 * omega_g_nom; // [rad/s] Region 2-3 transition below the NOM

        // Synchronous speed from the slip: 121.68 / 1.1 gives about 110.62 rad/s.
        double VS_SySp = VS_RtGnSp / (1 + 0.01 * (VS_SlPc));
        // Chosen so the region 1.5 line meets VS_Rgn2K*w^2 at VS_Rgn2Sp; with the field values
        // about 921.8 Nm per rad/s.
        double VS_Slope15 = VS_Rgn2K * VS_Rgn2Sp * VS_Rgn2Sp / (VS_Rgn2Sp - VS_CtInSp);
        // Line through VS_SySp that gives Pnom at VS_RtGnSp; about 43529 Nm / 11.06 rad/s = 3935
        // Nm per rad/s.
        double VS_Slope25 = (Pnom / VS_RtGnSp) / (VS_RtGnSp - VS_SySp);
        double VS_TrGnSp = 0; //% Region 2-2.5 transition
        // Avoids dividing by zero in the root below.
        if (VS_Rgn2K == 0) //Transition between Region 1 1/2 and 2
        {
            VS_TrGnSp = VS_SySp;
        } else {
            // Lower root of VS_Rgn2K*w^2 = VS_Slope25*(w - VS_SySp), the speed where the quadratic
            // region 2 curve meets the region 2.5 line; with the field values this is about 119
            // rad/s.
            VS_TrGnSp = (VS_Slope25 - Math.sqrt(VS_Slope25 * (VS_Slope25 - 4 * VS_Rgn2K * VS_SySp))) / (2 * VS_Rgn2K);
        }

        boolean aboveRatedSpeed = newOmegaGf >= VS_RtGnSp;
        // Region 3 also when warm-up is over and the first blade is pitched beyond VS_Rgn3MP
        boolean pitchedRegion3 = simTime >= warmUpTime && Math.abs(oldPitchC[0]) >= VS_Rgn3MP && fixedPitchOn == 0;
        if (aboveRatedSpeed || pitchedRegion3) { // /% Region 3: Torque is constant at the rated power
            if (ConstPower == 1)//{ % Constant power
            {
                newTorque = Pnom / newOmegaGf;
            } else //% Constant torque
            {
                newTorque = Tnom;
            }
            //%Region 2 2.5: Simple induction generator effect (to keep rotor speed from exceeding rated), Region 2: Linear ramp in torque from zero  %torque to optimal mode end torque
        } else if (newOmegaGf <= VS_CtInSp) { // % Region 1.5: Torque is zero at cut-in speed and linear up to region 2 begin
            newTorque = 0.0;
        } else if (newOmegaGf < VS_Rgn2Sp) {
            newTorque = VS_Slope15 * (newOmegaGf - VS_CtInSp);
        } else if (newOmegaGf < VS_TrGnSp) {
            newTorque = VS_Rgn2K * Math.pow(newOmegaGf, 2);
        } else {
            newTorque = VS_Slope25 * (newOmegaGf - VS_SySp);
        }


        //% ----------- PITCH CONTROL ---------------%
        // % Compute control error signal
        double Ep = newOmegaGf - omega_g_nom;   // % routine: PCrtlV1
        // % Compute integral of error signal with  %anti-windup protection
        double Ei = oldIntErr + Ep * ElapsedTime;
        // %Gain correction factor
        double GK = 1 / (1 + oldPitchC[0] / kK);
        // End warmup
        if (endWarmUp == 0) {
            if (simTime >= warmUpTime) {
                // Seeds the integral so that GK*kI*Ei equals initialPitch, so pitch control starts
                // from the warm-up pitch; endWarmUp makes this happen once only.
                Ei = initialPitch / kI / GK;
                oldIntErr = Ei;
                newIntErr = Ei;
                System.out.println("End of controller warm-up");
                endWarmUp = 1;
            }
        }
            // Anti-windup: limits Ei so the integral term alone stays within [th_min, th_max];
            // with GK = 1 the upper bound is 1.5708 / 0.008068634, about 194.7.
            Ei = Math.min(Math.max(Ei, th_min / (GK * kI)), th_max / (GK * kI));
            double PitComP = GK * kP * Ep; // %note GK scales int term below, thus remains active due to Ei = f(Ep)
            double PitComI = GK * kI * Ei;
            double PitComT = PitComP + PitComI;

            newIntErr = Ei;


            // Saturate the torque demand signal
            newTorque = Math.min(Math.max(newTorque, Qgmin), Qgmax);


            // Torque rate saturation
            double dTorque = Math.min(Math.max((newTorque - oldTorque) / ElapsedTime, dQgmin), dQgmax);
            // Rate limit of 15000 Nm/s allows at most 187.5 Nm change per 0.0125 s update.
            newTorque = oldTorque + dTorque * ElapsedTime;

            // Pitch angle saturation
            PitComT = Math.min(Math.max(PitComT, th_min), th_max);

                for (int i = 0; i < nblades; i++) {

                    double ddes = (PitComT - measPitch[i]) / ElapsedTime;

                    // Pitch rate saturation
                    dPitch = Math.min(Math.max(ddes, dthmin), dthmax);
                    newPitchC[i] = measPitch[i] + dPitch * ElapsedTime;

                    // Pitch angle saturation
                    newPitchC[i] = Math.min(Math.max(newPitchC[i], th_min), th_max);
                    // Pitch state is advanced per blade here; the torque, integral and filter
                    // state are advanced after the loop.
                    oldPitchC[i] = newPitchC[i];
                }


                // Update value
                oldIntErr = newIntErr;
                oldTorque = newTorque;
                oldOmegaGf = newOmegaGf;

        }
    } //end class WindTurbineController
