// Stand-in for Mekanism's mekanism.api.Action.
package mekanism.api;

public class Action {
}
