// Stand-in for Create's com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity.
package com.simibubi.create.content.kinetics.base;

public class GeneratingKineticBlockEntity {
}
