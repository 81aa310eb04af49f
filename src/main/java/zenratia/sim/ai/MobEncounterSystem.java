package zenratia.sim.ai;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import zenratia.es.EncounterTrigger;
import zenratia.sim.GameActionSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles activating and deactivating encounters based on
 *  triggers.
 *
 */
public class MobEncounterSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(MobEncounterSystem.class);

    private EntityData ed;
    private AgentActivationSystem activationSystem;
    private ZoneObserver zoneObserver = new ZoneObserver();
    private GameActionSystem gameActions;

    private Map<EntityId, Encounter> encounterIndex = new HashMap<>();

    private EncounterTriggerContainer triggers;

    // Set of currently active zones
    private Set<Long> activeZones = new HashSet<>();
    private boolean filterInvalid = true;

    // Tracked so that zone access can be asserted to happen
    // on the game thread
    private Thread gameThread;

    public MobEncounterSystem() {
    }

    /**
     *  Returns true if the specified zone is one of the currently
     *  active zones that is being simulated.
     */
    public boolean isActiveZone( long zoneId ) {

        assert Thread.currentThread() == gameThread;

        return activeZones.contains(zoneId);
    }

    protected void initialize() {

        this.ed = getSystem(EntityData.class, true);
        this.activationSystem = getSystem(AgentActivationSystem.class, true);
        this.activationSystem.addActivationZoneListener(zoneObserver);
        this.gameActions = getSystem(GameActionSystem.class, true);

        // The game-thread asserts in isActiveZone and in the zone add/remove methods compare
        // against the thread captured here.
        this.gameThread = Thread.currentThread();
    }

    protected void terminate() {
        activationSystem.removeActivationZoneListener(zoneObserver);
    }

    public void start() {
        // The container is created in start rather than initialize. update() and stop() therefore
        // rely on start having run.
        triggers = new EncounterTriggerContainer(ed);
        // The filter is set first so that start() only adds triggers in active zones.
        recalculateFilter();
        triggers.start();
    }

    public void update(SimTime time) {
        // See if any active zones have changed and if recalculating the
        // filter is necessary.
        if( filterInvalid ) {
            // This must happen before triggers.update() so zone changes take effect in the same
            // update.
            recalculateFilter();
        }

        // For any triggers that are now inactive then we release the
        // corresponding encounter
        // For any triggers that are now active then we add the encounter
        triggers.update();
    }

    public void stop() {
        triggers.stop();
        triggers = null;
    }

    /**
     * With create false this may return null.
     */
    protected Encounter getEncounter( EntityId entityId, boolean create ) {
        Encounter result = encounterIndex.get(entityId);
        if( result == null && create ) {
            result = new Encounter(entityId);
            encounterIndex.put(entityId, result);
        }
        return result;
    }

    /**
     *  Returns the encounter for the specified entity with its use
     *  count incremented.  Must be matched by a call to releaseEncounter().
     */
    protected Encounter acquireEncounter( EntityId entityId ) {
        Encounter encounter = getEncounter(entityId, true);
        encounter.acquire();
        return encounter;
    }

    protected void releaseEncounter( EntityId entityId ) {
        Encounter encounter = encounterIndex.get(entityId);
        if( encounter == null ) {
            return;
        }
        // True once the count reaches zero or below. The index entry is then dropped, so a later
        // acquire builds a fresh Encounter and checks validity again.
        if( encounter.release() ) {
            encounterIndex.remove(entityId);
        }
    }

    protected void addActiveZone( long zoneId ) {
        if( log.isTraceEnabled() ) {
            log.trace("activateZone(" + zoneId + ")" );
        }

        assert Thread.currentThread() == gameThread;

        // Only a real change invalidates the filter. Repeat activations of a zone are no-ops.
        if( activeZones.add(zoneId) ) {
            // Need to recalculate our filter with the new active zone
            filterInvalid = true;
        }
    }

    protected void removeActiveZone( long zoneId ) {
        if( log.isTraceEnabled() ) {
            log.trace("deactivateZone(" + zoneId + ")" );
        }

        assert Thread.currentThread() == gameThread;

        // Removing a zone that isn't active leaves the filter valid.
        if( activeZones.remove(zoneId) ) {
            // Need to recalculate our filter with the lost active zone
            filterInvalid = true;
        }
    }

    protected void recalculateFilter() {
        if( log.isTraceEnabled() ) {
            log.trace("recalculateFilter() zone count:" + activeZones.size());
        }
        // The flag is cleared first, and the new filter is applied by the following
        // triggers.start() or triggers.update() in the same frame.
        filterInvalid = false;
        if( activeZones.isEmpty() ) {
            // No active zones: a trigger can't be in two different zones
            // at once, so this AND filter matches nothing.
            triggers.setFilter( Filters.and(EncounterTrigger.class, EncounterTrigger.zoneFilter(1L), EncounterTrigger.zoneFilter(0L)) );
            return;
        }
        ComponentFilter<EncounterTrigger>[] filterArray = new ComponentFilter[activeZones.size()];
        int index = 0;
        // Each active zone adds one alternative. For example, zones {3, 7} give or(zone 3, zone
        // 7). Triggers outside these zones drop out of the container and release their encounters.
        for( Long zoneId : activeZones ) {
            filterArray[index++] = EncounterTrigger.zoneFilter(zoneId);
        }

        triggers.setFilter( Filters.or(EncounterTrigger.class, filterArray));
    }

    /**
     * Reference-counted wrapper, since several triggers may point at the same encounter entity.
     * "activateEncounter" runs only on the 0-to-1 use count change and "deactivateEncounter" only
     * on the 1-to-0 change. For example, two triggers acquiring it produce one activation, and the
     * second release produces one deactivation.
     */
    private class Encounter {
        private EntityId entityId;
        private int useCount;
        private boolean valid;

        public Encounter( EntityId entityId ) {
            this.entityId = entityId;

            // Check that this is the correct type of entity
            this.valid = gameActions.getType(entityId).findAction("activateEncounter", new Object[0]) != null;
            if( !valid ) {
                log.warn("Encounter entity:" + entityId + " is not a valid encounter type:" + gameActions.getType(entityId));
            }
        }

        public void acquire() {
            if( log.isTraceEnabled() ) {
                log.trace("acquire():" + entityId);
            }
            useCount++;
            if( useCount == 1 && valid ) {
                // Just became active
                try {
                    gameActions.runAction(entityId, "activateEncounter");
                } catch( Exception e ) {
                    log.error("Error activating encounter:" + entityId, e);
                }
            }
        }

        public boolean release() {
            if( log.isTraceEnabled() ) {
                log.trace("release():" + entityId);
            }
            this.useCount--;
            // This means a release without a matching acquire. The entry is still removed because
            // the method returns true.
            if( useCount < 0 ) {
                log.warn("Use count went below 0 for:" + entityId);
            }
            if( useCount == 0 && valid ) {
                // Just became unused
                try {
                    gameActions.runAction(entityId, "deactivateEncounter");
                } catch( Exception e ) {
                    log.error("Error deactivating encounter:" + entityId, e);
                }
            }
            return useCount <= 0;
        }
    }

    private class Trigger {
        private Entity entity;
        private EncounterTrigger lastTrigger;
        private Encounter encounter;

        public Trigger( Entity entity ) {
            this.entity = entity;
        }

        /**
         * Called on add and on every change. The equality check keeps an unchanged component from
         * cycling the encounter's use count.
         */
        public void update() {
            EncounterTrigger t = entity.get(EncounterTrigger.class);
            if( Objects.equals(t, lastTrigger) ) {
                return;
            }

            // Else something about the trigger changed
            if( lastTrigger != null ) {
                // Remove the last encounter
                MobEncounterSystem.this.releaseEncounter(lastTrigger.getEncounterId());
            }
            lastTrigger = t;
            if( lastTrigger != null ) {
                encounter = acquireEncounter(lastTrigger.getEncounterId());
            }
        }

        /**
         * Called once, when the trigger leaves the container, either because its component was
         * removed or because its zone no longer matches the filter.
         */
        public void release() {
            if( lastTrigger != null ) {
                MobEncounterSystem.this.releaseEncounter(lastTrigger.getEncounterId());
            }
        }
    }

    private class EncounterTriggerContainer extends EntityContainer<Trigger> {

        public EncounterTriggerContainer( EntityData ed ) {
            super(ed, EncounterTrigger.class);
        }

        public void setFilter(ComponentFilter filter) {
            super.setFilter(filter);
        }

        protected Trigger addObject( Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("addTrigger(" + e + ")");
            }
            Trigger trigger = new Trigger(e);
            // The first update acquires the encounter right away, so a newly matching trigger
            // activates it without waiting for a change.
            updateObject(trigger, e);
            return trigger;
        }

        @Override
        protected void updateObject( Trigger object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("updateTrigger(" + object + ", " + e + ")");
            }
            object.update();
        }

        @Override
        protected void removeObject( Trigger object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("removeTrigger(" + object + ", " + e + ")");
            }
            object.release();
        }
    }

    private class ZoneObserver implements ActivationZoneListener {

        public void activateZone( long zoneId ) {
            log.info("activateZone(" + zoneId + ")");
            addActiveZone(zoneId);
        }

        public void deactivateZone( long zoneId ) {
            log.info("deactivateZone(" + zoneId + ")");
            removeActiveZone(zoneId);
        }
    }
}
