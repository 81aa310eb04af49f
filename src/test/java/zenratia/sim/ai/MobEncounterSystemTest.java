/*
 * Wires the four systems the same way for each test and drives them by hand through the
 * GameSystemManager, or through a GameLoop in one test. Each test builds entities with entity(),
 * calls update() so the systems see them, and checks the order of the "+id" and "-id" entries in
 * ran, or of "+zone" and "-zone" when a zone listener records into it.
 */
package zenratia.sim.ai;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.sim.GameLoop;
import com.simsilica.sim.GameSystemManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import zenratia.es.Activator;
import zenratia.es.EncounterTrigger;
import zenratia.es.ObjectType;
import zenratia.sim.GameActionSystem;
import zenratia.sim.GameType;

import static org.junit.Assert.*;

/**
 *  Runs the systems together as EncounterExample does, with camp
 *  actions that record "+id" and "-id".
 */
public class MobEncounterSystemTest {

    private EntityData ed = new DefaultEntityData();
    private GameSystemManager systems = new GameSystemManager();
    private GameActionSystem gameActions = new GameActionSystem();
    private AgentActivationSystem activation = new AgentActivationSystem();
    private MobEncounterSystem encounters = new MobEncounterSystem();
    private List<String> ran = new ArrayList<>();

    @Before
    public void setUp() {
        GameType camp = new GameType("camp");
        camp.addAction("activateEncounter", (self, a) -> ran.add("+" + self));
        camp.addAction("deactivateEncounter", (self, a) -> ran.add("-" + self));
        gameActions.addType(camp);
        systems.register(EntityData.class, ed);
        systems.register(GameActionSystem.class, gameActions);
        systems.register(AgentActivationSystem.class, activation);
        systems.register(MobEncounterSystem.class, encounters);
    }

    /**
     * initialize() must come first: it is where AgentActivationSystem gets the EntityData that its
     * start() uses.
     */
    private void start() {
        systems.initialize();
        systems.start();
    }

    private EntityId entity( EntityComponent component ) {
        EntityId id = ed.createEntity();
        ed.setComponent(id, component);
        return id;
    }

    @Test
    public void zonesDriveEncounters() {
        start();
        EntityId near = entity(new ObjectType("camp"));
        EntityId far = entity(new ObjectType("camp"));
        entity(new EncounterTrigger(near, 1));
        entity(new EncounterTrigger(far, 2));
        // Only zone 1 gets an Activator, so the encounter triggered in zone 2 is expected never to
        // run.
        EntityId player = entity(new Activator(1));
        systems.update();
        ed.removeEntity(player);
        systems.update();
        assertEquals(List.of("+" + near, "-" + near), ran);
    }

    @Test
    public void sharedEncounterRunsOnce() {
        start();
        EntityId camp = entity(new ObjectType("camp"));
        entity(new EncounterTrigger(camp, 1));
        entity(new EncounterTrigger(camp, 2));
        EntityId first = entity(new Activator(1));
        // With both zones active the shared camp is expected to run once; removing the first
        // activator leaves zone 2 active, so no deactivation is expected until the second is gone.
        EntityId second = entity(new Activator(2));
        systems.update();
        ed.removeEntity(first);
        systems.update();
        assertEquals(List.of("+" + camp), ran);
        ed.removeEntity(second);
        systems.update();
        assertEquals(List.of("+" + camp, "-" + camp), ran);
    }

    @Test
    public void triggerEditsMoveTheUseCount() {
        start();
        EntityId a = entity(new ObjectType("camp"));
        EntityId b = entity(new ObjectType("camp"));
        EntityId trigger = entity(new EncounterTrigger(a, 1));
        entity(new Activator(1));
        systems.update();
        // Retargeting the trigger within the active zone is expected to end a before starting b;
        // setting an equal trigger next changes nothing, since EncounterTrigger compares by value.
        ed.setComponent(trigger, new EncounterTrigger(b, 1));
        systems.update();
        ed.setComponent(trigger, new EncounterTrigger(b, 1));
        systems.update();
        ed.removeComponent(trigger, EncounterTrigger.class);
        systems.update();
        assertEquals(List.of("+" + a, "-" + a, "+" + b, "-" + b), ran);
    }

    @Test
    public void wrongEntitiesRunNothingAndErrorsAreLogged() {
        GameType trap = new GameType("trap");
        trap.addAction("activateEncounter", (self, a) -> { throw new IllegalStateException("trap"); });
        gameActions.addType(trap);
        start();
        // This trigger points at an entity with no ObjectType, whose empty GameType has no action,
        // so runAction throws; the trap action throws as well. The camp is still expected to run,
        // so neither failure may stop it.
        entity(new EncounterTrigger(ed.createEntity(), 1));
        entity(new EncounterTrigger(entity(new ObjectType("trap")), 1));
        EntityId camp = entity(new ObjectType("camp"));
        entity(new EncounterTrigger(camp, 1));
        entity(new Activator(1));
        systems.update();
        assertEquals(List.of("+" + camp), ran);
    }

    @Test
    public void isActiveZone() {
        start();
        entity(new Activator(3));
        systems.update();
        assertTrue(encounters.isActiveZone(3));
        assertFalse(encounters.isActiveZone(4));
    }

    @Test
    public void zoneIsActiveWhileAnActivatorStandsInIt() {
        activation.addActivationZoneListener(new ActivationZoneListener() {
            public void activateZone( long zoneId ) {
                ran.add("+" + zoneId);
            }

            public void deactivateZone( long zoneId ) {
                ran.add("-" + zoneId);
            }
        });
        // first exists before start(), so start() counts it. A second activator in zone 1 and
        // re-setting first to zone 1 only move the count between 1 and 2, so only "+1" is
        // expected; moving to zone 2 counts zone 2 before leaving zone 1, giving "+2" then "-1".
        EntityId first = entity(new Activator(1));
        start();
        EntityId second = entity(new Activator(1));
        systems.update();
        ed.removeEntity(second);
        systems.update();
        ed.setComponent(first, new Activator(1));
        systems.update();
        assertEquals(List.of("+1"), ran);
        ed.setComponent(first, new Activator(2));
        systems.update();
        ed.removeEntity(first);
        systems.update();
        assertEquals(List.of("+1", "+2", "-1", "-2"), ran);
    }

    @Test
    public void gameActionsComeFromTheObjectType() {
        // Only initialize(): runAction needs just the EntityData. A missing action throws, and a
        // type name never added still yields a GameType that prints that name.
        systems.initialize();
        EntityId camp = entity(new ObjectType("camp"));
        gameActions.runAction(camp, "activateEncounter");
        assertEquals(List.of("+" + camp), ran);
        assertThrows(IllegalArgumentException.class, () -> gameActions.runAction(camp, "explode"));
        assertEquals("GameType[ghost]", gameActions.getType(entity(new ObjectType("ghost"))).toString());
    }

    @Test
    public void stoppingTheLoopDeactivatesEncounters() throws Exception {
        EntityId camp = entity(new ObjectType("camp"));
        entity(new EncounterTrigger(camp, 1));
        entity(new Activator(1));
        GameLoop loop = new GameLoop(systems);
        // The camp is expected to be deactivated when the loop stops, as stopping
        // AgentActivationSystem takes every zone out.
        loop.start(true);
        Thread.sleep(200);
        loop.stop();
        assertEquals(List.of("+" + camp, "-" + camp), ran);
    }

    @Test
    public void existingTriggersWaitForTheirZone() {
        EntityId near = entity(new ObjectType("camp"));
        entity(new EncounterTrigger(near, 1));
        entity(new EncounterTrigger(entity(new ObjectType("camp")), 2));
        start();
        systems.update();
        assertEquals(List.of(), ran);
        entity(new Activator(1));
        systems.update();
        // No zone was active before the activator, so nothing ran; the stop and restart are
        // expected to end the encounter and start it again, since stop() deactivates zone 1 and
        // start() counts the remaining activator anew.
        systems.stop();
        systems.start();
        systems.update();
        assertEquals(List.of("+" + near, "-" + near, "+" + near), ran);
    }
}
