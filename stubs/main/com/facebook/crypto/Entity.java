/* Stand-in for Facebook Conceal's Entity (see Crypto): the name that a cipher text is bound to. */
package com.facebook.crypto;

public class Entity {
	final String name;

	public Entity(String name) {
		this.name = name;
	}
}
