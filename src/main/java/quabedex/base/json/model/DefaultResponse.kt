/*
 * Models an operation outcome as Success or Error and converts it to and from DefaultResponseDTO.
 */
package quabedex.base.json.model

sealed class DefaultResponse
{
	fun isSuccess() = this is Success
	// msg and code are only valid on an Error; missing values default to empty text and -1.
	fun msg() = (this as Error).msg ?: ""
	fun code() = (this as Error).code ?: -1

	fun toDTO() = if (this.isSuccess()) DefaultResponseDTO(true) else DefaultResponseDTO(false, Error(msg(), code()))

	class Success : DefaultResponse()
	data class Error @JvmOverloads constructor(val msg: String? = null, val code: Int? = null) : DefaultResponse()

	companion object
	{
		fun fromDTO(defaultResponseDTO: DefaultResponseDTO): DefaultResponse
		{
			val error = defaultResponseDTO.error
			return if (defaultResponseDTO.success) Success() else Error(error?.msg, error?.code)
		}
	}
}
