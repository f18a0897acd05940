package GarroNia.OPEN_BRACE

interface DialogListener {
    fun onPrimaryAction()
    fun onSecondaryAction()
    fun onDismiss()
    fun onRetry()

}
