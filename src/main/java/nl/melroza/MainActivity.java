package nl.melroza;

import nl.melroza.lib.MelrozaMainActivity;

/**
 * Adds nothing of its own; all behaviour comes from MelrozaMainActivity.
 */
public class MainActivity extends MelrozaMainActivity
{
}
