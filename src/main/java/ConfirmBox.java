/**
 * Gives confirm-dialog blocks their own TextPanel subtype; it only passes the block up.
 */
public final class ConfirmBox extends TextPanel
{
    public ConfirmBox(Block block)
    {
        super(block);
    }
}
