package expo.modules.tomugiformats

import expo.modules.kotlin.exception.CodedException

// The errors each job rejects with; anything else that a job throws is wrapped in one of these.
class ArchiveReadException(message: String) : CodedException(message)

class ZipWriteException(message: String) : CodedException(message)

class PdfReadException(message: String) : CodedException(message)
