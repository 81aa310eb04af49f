/*
 * Counts the Activator entities standing in each zone and calls the listeners when a zone gains
 * its first one or loses its last. start() counts the current set, update() feeds the set's
 * changes to setZone, and stop() takes every tracked entity out again; count() is the only place
 * that calls listeners.
 */
package zenratia.sim.ai;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.es.Activator;

/**
 *  Keeps a zone active while at least one Activator entity stands
 *  in it, and tells the listeners on the game thread.
 */
public class AgentActivationSystem extends AbstractGameSystem {

    private EntityData ed;
    private EntitySet activators;
    /**
     * Copy-on-write, so a callback can add or remove listeners while count() loops over the list.
     */
    private List<ActivationZoneListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Zone each entity was last counted in; only entities with a key here add to zoneCounts.
     */
    private Map<EntityId, Long> entityZones = new HashMap<>();
    /**
     * Activators per zone; zero counts are removed, so the keys are exactly the active zones.
     */
    private Map<Long, Integer> zoneCounts = new HashMap<>();

    public void addActivationZoneListener( ActivationZoneListener l ) {
        listeners.add(l);
    }

    public void removeActivationZoneListener( ActivationZoneListener l ) {
        listeners.remove(l);
    }

    protected void initialize() {
        this.ed = getSystem(EntityData.class, true);
    }

    protected void terminate() {
    }

    public void start() {
        // The set arrives already filled, and those first members are not reported as added later,
        // so they are counted here.
        activators = ed.getEntities(Activator.class);
        setZones(activators);
    }

    public void update( SimTime time ) {
        if( !activators.applyChanges() ) {
            return;
        }
        setZones(activators.getAddedEntities());
        setZones(activators.getChangedEntities());
        for( Entity e : activators.getRemovedEntities() ) {
            setZone(e.getId(), null);
        }
    }

    public void stop() {
        activators.release();
        activators = null;
        // The keys are copied because setZone removes entries from entityZones while this loops.
        for( EntityId id : new ArrayList<>(entityZones.keySet()) ) {
            setZone(id, null);
        }
    }

    protected void setZones( Set<Entity> entities ) {
        for( Entity e : entities ) {
            setZone(e.getId(), e.get(Activator.class).getZoneId());
        }
    }

    /**
     *  Counts the entity into its new zone before it leaves the old
     *  one, so that a move within one zone tells nothing.
     */
    protected void setZone( EntityId entityId, Long zoneId ) {
        if( zoneId != null ) {
            count(zoneId, 1);
        }
        // put or remove hands back the zone the entity was counted in before, or null for an
        // entity not yet tracked.
        Long last = zoneId == null ? entityZones.remove(entityId) : entityZones.put(entityId, zoneId);
        if( last != null ) {
            count(last, -1);
        }
    }

    protected void count( long zoneId, int delta ) {
        // merge keeps a zero sum, hence the explicit remove. Going from 2 to 1 also yields 1, so
        // the delta > 0 test limits activation to the step from 0 to 1.
        int count = zoneCounts.merge(zoneId, delta, Integer::sum);
        if( count == 0 ) {
            zoneCounts.remove(zoneId);
            for( ActivationZoneListener l : listeners ) {
                l.deactivateZone(zoneId);
            }
        } else if( count == 1 && delta > 0 ) {
            for( ActivationZoneListener l : listeners ) {
                l.activateZone(zoneId);
            }
        }
    }
}
