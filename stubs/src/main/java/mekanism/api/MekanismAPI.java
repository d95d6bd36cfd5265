// Stand-in for Mekanism's mekanism.api.MekanismAPI.
package mekanism.api;

public class MekanismAPI {
}
