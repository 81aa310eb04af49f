package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  Names the GameType that gives the entity its actions.
 */
public class ObjectType implements EntityComponent {
    private final String typeName;

    public ObjectType( String typeName ) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}
