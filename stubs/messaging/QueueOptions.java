// Stand-in for Flutter's BinaryMessenger.TaskQueueOptions.
package messaging;

public final class QueueOptions {
}
