package zenratia.sim;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.sim.AbstractGameSystem;

import java.util.HashMap;
import java.util.Map;

import zenratia.es.ObjectType;

/**
 *  Runs the actions of an entity's GameType, the one that its
 *  ObjectType component names.
 */
public class GameActionSystem extends AbstractGameSystem {

    private EntityData ed;
    private Map<String, GameType> types = new HashMap<>();

    public void addType( GameType type ) {
        types.put(type.name, type);
    }

    /**
     *  Never null: an entity with no type, or one that was never added,
     *  gets an empty type so that callers can still ask for actions.
     */
    public GameType getType( EntityId entityId ) {
        ObjectType type = ed.getComponent(entityId, ObjectType.class);
        String name = type == null ? null : type.getTypeName();
        GameType result = types.get(name);
        return result != null ? result : new GameType(name);
    }

    public void runAction( EntityId entityId, String name, Object... args ) {
        GameType type = getType(entityId);
        GameType.Action action = type.findAction(name, args);
        if( action == null ) {
            throw new IllegalArgumentException("No action:" + name + " for:" + entityId + " of type:" + type);
        }
        action.run(entityId, args);
    }

    protected void initialize() {
        this.ed = getSystem(EntityData.class, true);
    }

    protected void terminate() {
    }
}
