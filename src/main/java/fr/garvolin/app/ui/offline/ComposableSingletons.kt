package fr.garvolin.app.ui.offline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas of the redeem dialog that capture nothing, created once and shared.
object `ComposableSingletons$RedeemDialogKt` {

    /**
     * Built once with a fixed key and tracked set to false, so every caller reuses this instance
     * rather than allocating a lambda per composition.
     */
    internal var lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -170103422,
            false,
            `ComposableSingletons$RedeemDialogKt$1`.INSTANCE,
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Has a RowScope receiver, so it can only be used where row content is expected.
     */
    internal var lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1758828804,
            false,
            `ComposableSingletons$RedeemDialogKt$2`.INSTANCE,
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Has no receiver; it takes only the Composer and an Int.
     */
    internal var lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1487678903,
            false,
            `ComposableSingletons$RedeemDialogKt$3`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal var lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            562694810,
            false,
            `ComposableSingletons$RedeemDialogKt$4`.INSTANCE,
        ) as Function2<Composer, Int, Unit>
}
