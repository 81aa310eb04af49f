package zenratia.sim;

import com.simsilica.es.EntityId;

import java.util.HashMap;
import java.util.Map;

/**
 *  A named kind of game object and the actions that its entities
 *  can run.
 */
public class GameType {
    final String name;
    private final Map<String, Action> actions = new HashMap<>();

    public GameType( String name ) {
        this.name = name;
    }

    public void addAction( String name, Action action ) {
        actions.put(name, action);
    }

    /**
     *  Returns the action with the name, or null when this type has none.
     *  Actions are found by name alone, whatever the arguments.
     */
    public Action findAction( String name, Object[] args ) {
        return actions.get(name);
    }

    @Override
    public String toString() {
        return "GameType[" + name + "]";
    }

    public interface Action {
        public void run( EntityId self, Object... args );
    }
}
