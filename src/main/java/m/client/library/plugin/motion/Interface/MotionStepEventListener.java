/*
 * Callback that carries a generated script string to whoever shows it in a web view.
 */
package m.client.library.plugin.motion.Interface;

public interface MotionStepEventListener {
	public void updateEvent(String script);
}
