package nl.lantabex.container;

/**
 * Only the type of AbstractMainActivity's unused main layout field.
 */
public class SlidingMenuLayout {
}
