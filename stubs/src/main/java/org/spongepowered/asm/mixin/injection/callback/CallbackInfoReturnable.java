// Stand-in for the Mixin library, part of the host: the annotations compile, and nothing applies them.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public R getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(R value) {
        returnValue = value;
        cancel();
    }
}
