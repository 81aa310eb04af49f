package zenratia.sim.ai;

/**
 *  Told when a zone starts or stops being simulated.
 */
public interface ActivationZoneListener {
    public void activateZone( long zoneId );

    public void deactivateZone( long zoneId );
}
