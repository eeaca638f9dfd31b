// Stand-in for the simulation program's controller API: the interface through which the host
// loads a controller plug-in. Only the members the controller implements.
package no.marintek.wind.control;

public interface IController {

    void init(double dt, int nblades, String filename);

    void step(Measurements measurements, Feedback feedback);

    void finish();
}
