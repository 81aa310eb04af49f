package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  Keeps the zone that its entity (a player) stands in active.
 */
public class Activator implements EntityComponent {
    private final long zoneId;

    public Activator( long zoneId ) {
        this.zoneId = zoneId;
    }

    public long getZoneId() {
        return zoneId;
    }
}
