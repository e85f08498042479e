/**
 * Input source of a car: the player's keys (FlagSet), a Bluetooth peer (SlotValue) or the AI
 * (CarAi). Returns the input bits: 1 steer +, 2 steer -, 4 throttle, 8 brake, 16 hand brake.
 */
public interface Controller {
    /**
     * The result ORs the bits above together; for example 5 asks for steer + with throttle.
     */
    int evaluate(Node3D node, float dt);
}
