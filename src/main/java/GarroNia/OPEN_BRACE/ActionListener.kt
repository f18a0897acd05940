package GarroNia.OPEN_BRACE

interface ActionListener {
    fun onConfirm()
    fun onCancel()
    fun onResult(message: String?)
}
