/*
 * Inherits all behaviour from FlashScreenJumpActivity unchanged, under its own class name.
 */
package com.mirovio.holo.holo.activity;

public class ShowWebActivity extends FlashScreenJumpActivity {

	
}
