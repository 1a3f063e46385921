/*
 * Forwards the program arguments to StreamingClientApp.main, which launches JavaFX.
 */
package me.valvavo.streamingclient;

public class Launcher {
    public static void main(String[] args) {
        StreamingClientApp.main(args);
    }
}
