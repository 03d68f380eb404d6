// Stand-in for jcardsim 3.0.6's class of the same name, the random source of its key pair
// generation. jcardsim's is an unseeded digest generator, so every simulated card generated the same
// RSA key pairs (and a DRTKN's local key equalled every other DRTKN's). This one is the platform's
// SecureRandom, so that each simulated card gets keys of its own, as real cards do. The classes of
// the project come before the jcardsim jar on every class path, the cards' own class loaders included.
package com.licel.jcardsim.crypto;

import java.security.SecureRandom;

class SecureRandomNullProvider extends SecureRandom {
}
