package components;

/** A request for the executor that runs a component's tasks. */
public interface TaskRequest {
}
