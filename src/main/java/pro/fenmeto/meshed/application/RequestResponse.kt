package pro.fenmeto.meshed.application
