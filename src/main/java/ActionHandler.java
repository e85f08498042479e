/**
 * Callback receiving an action code and item index on select or change.
 */
public interface ActionHandler {

   void onSelect(int action, int index);

   void onChange(int action, int index);
}
