/*
 * Builds an in-memory entity store, a camp GameType whose two actions print a line, and the four
 * systems, then creates one camp encounter with a trigger in zone 1 and another with a trigger in
 * zone 2. A game loop runs the systems on its own thread while the main thread moves one player
 * from zone 1 to zone 2 and then removes it.
 */
package zenratia.sim.ai;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.sim.GameLoop;
import com.simsilica.sim.GameSystemManager;

import zenratia.es.Activator;
import zenratia.es.EncounterTrigger;
import zenratia.es.ObjectType;
import zenratia.sim.GameActionSystem;
import zenratia.sim.GameType;

/**
 *  Puts the systems together and walks a player through two zones
 *  with a camp encounter in each.
 */
public class EncounterExample {

    public static void main( String... args ) throws Exception {
        EntityData ed = new DefaultEntityData();

        GameType camp = new GameType("camp");
        camp.addAction("activateEncounter", (self, a) -> System.out.println("Encounter " + self.getId() + " activated"));
        camp.addAction("deactivateEncounter", (self, a) -> System.out.println("Encounter " + self.getId() + " deactivated"));
        GameActionSystem gameActions = new GameActionSystem();
        gameActions.addType(camp);

        // Registered by class so that getSystem() finds each one
        GameSystemManager systems = new GameSystemManager();
        systems.register(EntityData.class, ed);
        systems.register(GameActionSystem.class, gameActions);
        systems.register(AgentActivationSystem.class, new AgentActivationSystem());
        systems.register(MobEncounterSystem.class, new MobEncounterSystem());

        // Each trigger is its own entity that points at the encounter; the ObjectType is what lets
        // GameActionSystem find the camp actions.
        for( long zoneId = 1; zoneId <= 2; zoneId++ ) {
            EntityId encounter = ed.createEntity();
            ed.setComponent(encounter, new ObjectType("camp"));
            ed.setComponent(ed.createEntity(), new EncounterTrigger(encounter, zoneId));
        }

        GameLoop loop = new GameLoop(systems);
        loop.start();

        EntityId player = ed.createEntity();
        ed.setComponent(player, new Activator(1));
        // Each sleep gives the loop's thread time to see one change before the next is made.
        Thread.sleep(200);
        ed.setComponent(player, new Activator(2));
        Thread.sleep(200);
        ed.removeEntity(player);
        Thread.sleep(200);

        loop.stop();
    }
}
