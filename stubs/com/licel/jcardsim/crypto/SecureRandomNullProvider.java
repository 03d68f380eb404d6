// Stand-in: takes the place of jcardsim 3.0.6's own class of this name, the random source of its
// KeyPair.genKeyPair. jcardsim's is an unseeded digest generator, so every simulated card made the
// same RSA key pairs (a second DRTKN was refused as a copy of the first); a card makes random ones.
// This one is the JDK's seeded generator.
package com.licel.jcardsim.crypto;

import java.security.SecureRandom;

class SecureRandomNullProvider extends SecureRandom {
}
