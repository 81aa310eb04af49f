package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;

import java.util.Objects;

/**
 *  Places the trigger for an encounter entity in a zone.  The
 *  encounter is active while one of its triggers is in an active zone.
 */
public class EncounterTrigger implements EntityComponent {
    private final EntityId encounterId;
    private final long zoneId;

    public EncounterTrigger( EntityId encounterId, long zoneId ) {
        this.encounterId = encounterId;
        this.zoneId = zoneId;
    }

    /**
     *  Matches the triggers of one zone.
     */
    public static ComponentFilter<EncounterTrigger> zoneFilter( long zoneId ) {
        return Filters.fieldEquals(EncounterTrigger.class, "zoneId", zoneId);
    }

    public EntityId getEncounterId() {
        return encounterId;
    }

    /**
     *  Value equality, so that setting an equal trigger again
     *  does not cycle the encounter.
     */
    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof EncounterTrigger) ) {
            return false;
        }
        EncounterTrigger other = (EncounterTrigger)o;
        return Objects.equals(encounterId, other.encounterId) && zoneId == other.zoneId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(encounterId, zoneId);
    }

    @Override
    public String toString() {
        return "EncounterTrigger[encounterId=" + encounterId + ", zoneId=" + zoneId + "]";
    }
}
