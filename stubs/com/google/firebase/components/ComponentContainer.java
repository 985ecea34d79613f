// Stand-in for Firebase's ComponentContainer (passed through, never read).
package com.google.firebase.components;

public class ComponentContainer {
}
